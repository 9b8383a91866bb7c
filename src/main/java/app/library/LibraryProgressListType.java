package app.library;

import com.garvenix.orgs.data.Library;

import java.util.List;

// Carries the List<? extends Library.Progress> type argument through its superclass.
public final class LibraryProgressListType extends com.google.gson.reflect.TypeToken<List<? extends Library.Progress>> {}
