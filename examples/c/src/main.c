#include <stdio.h>
#include "config.h"
#include "util.h"

int main(void) {
	printf("%d\n", add(VERSION, 1));
	return 0;
}
