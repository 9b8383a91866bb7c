package app.graphics

/** Where a loaded image is shown. */
interface ImageTarget
