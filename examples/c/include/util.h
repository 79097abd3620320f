#include <types/base.h>

number add(number a, number b);
