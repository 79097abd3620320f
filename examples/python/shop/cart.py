# Example input of the Python dependency step (README).
import os
from shop.pricing import Price, discount


class Cart:
    def __init__(self):
        self.items = []

    def total(self):
        return sum(Price(item).value() for item in self.items) - discount(self)
