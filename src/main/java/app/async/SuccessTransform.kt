package app.async

/** A step that runs only after a task succeeded. */
interface SuccessTransform
