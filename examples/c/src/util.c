/* EXAMPLE project file (README, server engine: C/C++ includes): a source file including a header found by the heuristic. */
#include "util.h"

number add(number a, number b) {
	return a + b;
}
