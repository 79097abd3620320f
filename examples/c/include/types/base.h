/* EXAMPLE project file (README, server engine: C/C++ includes): a header included by a path below the include folder. */
typedef int number;
