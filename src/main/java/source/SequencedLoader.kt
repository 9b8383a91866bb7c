package source

/** A loader that loads in steps, each asked for by its callback. */
interface SequencedLoader
