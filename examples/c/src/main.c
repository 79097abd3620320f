/* EXAMPLE project file (README, server engine: C/C++ includes): a source file including a header beside it and one that the heuristic finds. */
#include <stdio.h>
#include "config.h"
#include "util.h"

int main(void) {
	printf("%d\n", add(VERSION, 1));
	return 0;
}
