/*
 * ViewModel that holds home screen state, so the state outlives the fragment's view and
 * configuration changes.
 */
package app.home;

import androidx.lifecycle.ViewModel;

import com.garvenix.orgs.data.model.HomeLayoutManifest;

import java.util.HashMap;
import java.util.List;

import kotlin.collections.EmptyList;

public final class HomeViewModel extends ViewModel {
   public Integer selectedPage;
   public boolean loaded;
   public HomeLayoutManifest layoutManifest;
   public List sectionList;
   public String query;
   public List itemList;
   public final HomePageCache pageCache;
   public final HashMap cacheMap;

   public HomeViewModel() {
      // The lists start as the shared EmptyList and query starts as a string rather than null, so
      // readers never meet null there. selectedPage and layoutManifest stay null, and loaded stays
      // false, until they are set.
      EmptyList emptyList = EmptyList.INSTANCE;
      this.sectionList = emptyList;
      this.query = "";
      this.itemList = emptyList;
      HomePageCache sheetTask = new HomePageCache();
      sheetTask.payload = "";
      this.pageCache = sheetTask;
      this.cacheMap = new HashMap();
   }

   public final HomeLayoutManifest getLayoutManifest() {
      return this.layoutManifest;
   }

   public final void setLayoutManifest(HomeLayoutManifest layoutManifest) {
      this.layoutManifest = layoutManifest;
   }
}
