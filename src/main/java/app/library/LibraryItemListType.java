package app.library;

import com.garvenix.orgs.data.Library;

import java.util.List;

// Carries the List<? extends Library.Item> type argument through its superclass.
public final class LibraryItemListType extends s6.a_2<List<? extends Library.Item>> {}
