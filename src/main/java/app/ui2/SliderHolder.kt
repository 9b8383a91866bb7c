package app.ui2

/** The first commit's chip holder (TextViewHolder) under the name ChipAdapter and DispatchClickListener use. */
typealias SliderHolder = TextViewHolder
