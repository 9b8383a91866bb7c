/*
 * Smallest sequence contract: anything that can hand out an Iterator.
 */
package app.sequence;

import java.util.Iterator;

public interface Sequence {
    Iterator iterator();
}
