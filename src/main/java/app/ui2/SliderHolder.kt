package app.ui2

/** The chip holder (TextViewHolder) under the name ChipAdapter and DispatchClickListener use. */
typealias SliderHolder = TextViewHolder
