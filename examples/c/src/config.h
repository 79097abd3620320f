/* EXAMPLE project file (README, server engine: C/C++ includes): a header beside the source files. */
#define VERSION 3
