/*
 * Check input: a wildcard import next to a single-type import.
 */
package demo;

import java.util.*;
import java.io.File;

class Imports {
}
