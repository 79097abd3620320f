/*
 * Check input: two ordinary imports and an import of sun.misc.Unsafe.
 */
package demo;

import java.util.List;
import java.io.File;
import sun.misc.Unsafe;

class Imports {
}
