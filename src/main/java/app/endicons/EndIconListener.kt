package app.endicons

/** Told of a text field's end icon. */
interface EndIconListener
