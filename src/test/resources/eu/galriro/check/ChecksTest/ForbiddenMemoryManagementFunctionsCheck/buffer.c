#include <stdlib.h>

#define SIZE 16

int *create(void) {
	int *buffer = malloc(SIZE * sizeof(int));
	return buffer;
}

void release(int *buffer) {
	free(buffer);
}
