# Example input of the Python dependency step (README).
from . import cart


class Price:
    def __init__(self, amount):
        self.amount = amount

    def value(self):
        return self.amount


def discount(shopping_cart):
    if isinstance(shopping_cart, cart.Cart):
        return 0
    return 1
