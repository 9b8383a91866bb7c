/*
 * Abstract subclass of WorkHelpers that adds no members of its own.
 */
package app.sequence;

import app.work.WorkHelpers;

public abstract class SequenceBase extends WorkHelpers {

}
