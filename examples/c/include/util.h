/* EXAMPLE project file (README, server engine: C/C++ includes): a header below the include folder, including another. */
#include <types/base.h>

number add(number a, number b);
