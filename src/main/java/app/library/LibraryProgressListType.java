package app.library;

import com.garvenix.orgs.data.Library;

import java.util.List;

// Carries the List<? extends Library.Progress> type argument through its superclass.
public final class LibraryProgressListType extends s6.a_2<List<? extends Library.Progress>> {}
