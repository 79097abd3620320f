extern int counter;

int next(void) {
	return counter + 1;
}
