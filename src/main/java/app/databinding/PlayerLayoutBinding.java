/*
 * Holds references to the views of a video player screen rooted at a FrameLayout. These include a
 * media3 PlayerView and DefaultTimeBar, two PlaybackLoadingViews, a PlayerCardScrollView and a
 * HorizontalScrollView, four ViewStubs, and many numbered text, image, row, frame and panel views.
 * It has no logic: the single constructor copies its 64 arguments into the public final fields of
 * the same names, so the object is a fixed table of view references.
 */
package app.databinding;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

import com.garvenix.orgs.ui.player.PlaybackLoadingView;
import com.garvenix.orgs.ui.player.PlayerCardScrollView;

public final class PlayerLayoutBinding {
  /**
   * rootView is the outer FrameLayout. The five other FrameLayout fields, firstFrame through
   * fifthFrame, are separate inner frames and never alias it through this constructor's own
   * wiring.
   */
  public final FrameLayout rootView;
  public final TextView firstText;
  public final View firstView;
  public final ImageView firstImage;
  public final FrameLayout firstFrame;
  public final FrameLayout secondFrame;
  public final LinearLayout firstRow;
  public final TextView secondText;
  public final TextView thirdText;
  public final ImageView secondImage;
  public final ImageView thirdImage;
  public final TextView fourthText;
  public final ConstraintLayout firstPanel;
  public final TextView fifthText;
  public final ImageView fourthImage;
  public final ImageView fifthImage;
  public final ImageView sixthImage;
  public final ImageView seventhImage;
  public final ImageView eighthImage;
  public final ImageView ninthImage;
  public final ImageView tenthImage;
  public final ImageView eleventhImage;
  public final TextView sixthText;
  public final ImageView twelfthImage;
  public final ImageView thirteenthImage;
  public final ConstraintLayout secondPanel;
  public final ImageView fourteenthImage;
  public final TextView seventhText;
  public final ConstraintLayout thirdPanel;
  public final ImageView fifteenthImage;
  public final ImageView sixteenthImage;
  public final ImageView seventeenthImage;
  public final TextView eighthText;
  public final LinearLayout secondRow;
  public final LinearLayout thirdRow;
  public final FrameLayout thirdFrame;
  /**
   * firstStub through fourthStub are ViewStubs. Once a stub is inflated it removes itself from the
   * hierarchy, so these fields keep pointing at the detached stub. The inflated view must be taken
   * from inflate()'s return value or looked up again.
   */
  public final ViewStub firstStub;
  public final ViewStub secondStub;
  public final View secondView;
  public final ViewStub thirdStub;
  public final TextView ninthText;
  /**
   * Two distinct PlaybackLoadingView instances are kept in firstLoadingView and secondLoadingView.
   * Nothing here links them, so showing or hiding one leaves the other unchanged.
   */
  public final PlaybackLoadingView firstLoadingView;
  public final LinearLayout fourthRow;
  /**
   * horizontalScrollView and cardScrollView are separate scroll containers. The second is typed as
   * PlayerCardScrollView, so its own methods are reachable without a cast.
   */
  public final HorizontalScrollView horizontalScrollView;
  /**
   * playerView is a media3 PlayerView. It shows nothing until a player is attached to it with
   * setPlayer, and this class never does that.
   */
  public final PlayerView playerView;
  public final PlayerCardScrollView cardScrollView;
  public final FrameLayout fourthFrame;
  public final TextView tenthText;
  public final PlaybackLoadingView secondLoadingView;
  public final TextView eleventhText;
  public final ViewStub fourthStub;
  public final View thirdView;
  public final FrameLayout fifthFrame;
  /**
   * timeBar is a media3 DefaultTimeBar held in its own field, so position and duration can be set
   * on it directly without going through playerView.
   */
  public final DefaultTimeBar timeBar;
  public final TextView twelfthText;
  public final ConstraintLayout fourthPanel;
  public final TextView thirteenthText;
  public final TextView fourteenthText;
  public final TextView fifteenthText;
  public final TextView sixteenthText;
  public final TextView seventeenthText;
  public final TextView eighteenthText;
  public final LinearLayout fifthRow;
  public final View fourthView;

  /**
   * The parameter list mirrors the field declaration order, so adding a view means inserting it at
   * the same position in both. It contains 18 TextView and 17 ImageView parameters, so swapping
   * two arguments of the same type compiles silently and binds the wrong view.
   */
  public PlayerLayoutBinding(FrameLayout rootView, TextView firstText, View firstView,
      ImageView firstImage, FrameLayout firstFrame, FrameLayout secondFrame, LinearLayout firstRow,
      TextView secondText, TextView thirdText, ImageView secondImage, ImageView thirdImage,
      TextView fourthText, ConstraintLayout firstPanel, TextView fifthText, ImageView fourthImage,
      ImageView fifthImage, ImageView sixthImage, ImageView seventhImage, ImageView eighthImage,
      ImageView ninthImage, ImageView tenthImage, ImageView eleventhImage, TextView sixthText,
      ImageView twelfthImage, ImageView thirteenthImage, ConstraintLayout secondPanel,
      ImageView fourteenthImage, TextView seventhText, ConstraintLayout thirdPanel,
      ImageView fifteenthImage, ImageView sixteenthImage, ImageView seventeenthImage,
      TextView eighthText, LinearLayout secondRow, LinearLayout thirdRow, FrameLayout thirdFrame,
      ViewStub firstStub, ViewStub secondStub, View secondView, ViewStub thirdStub,
      TextView ninthText, PlaybackLoadingView firstLoadingView, LinearLayout fourthRow,
      HorizontalScrollView horizontalScrollView, PlayerView playerView,
      PlayerCardScrollView cardScrollView, FrameLayout fourthFrame, TextView tenthText,
      PlaybackLoadingView secondLoadingView, TextView eleventhText, ViewStub fourthStub,
      View thirdView, FrameLayout fifthFrame, DefaultTimeBar timeBar, TextView twelfthText,
      ConstraintLayout fourthPanel, TextView thirteenthText, TextView fourteenthText,
      TextView fifteenthText, TextView sixteenthText, TextView seventeenthText,
      TextView eighteenthText, LinearLayout fifthRow, View fourthView) {
    this.rootView = rootView;
    this.firstText = firstText;
    this.firstView = firstView;
    this.firstImage = firstImage;
    this.firstFrame = firstFrame;
    this.secondFrame = secondFrame;
    this.firstRow = firstRow;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.secondImage = secondImage;
    this.thirdImage = thirdImage;
    this.fourthText = fourthText;
    this.firstPanel = firstPanel;
    this.fifthText = fifthText;
    this.fourthImage = fourthImage;
    this.fifthImage = fifthImage;
    this.sixthImage = sixthImage;
    this.seventhImage = seventhImage;
    this.eighthImage = eighthImage;
    this.ninthImage = ninthImage;
    this.tenthImage = tenthImage;
    this.eleventhImage = eleventhImage;
    this.sixthText = sixthText;
    this.twelfthImage = twelfthImage;
    this.thirteenthImage = thirteenthImage;
    this.secondPanel = secondPanel;
    this.fourteenthImage = fourteenthImage;
    this.seventhText = seventhText;
    this.thirdPanel = thirdPanel;
    this.fifteenthImage = fifteenthImage;
    this.sixteenthImage = sixteenthImage;
    this.seventeenthImage = seventeenthImage;
    this.eighthText = eighthText;
    this.secondRow = secondRow;
    this.thirdRow = thirdRow;
    this.thirdFrame = thirdFrame;
    this.firstStub = firstStub;
    this.secondStub = secondStub;
    this.secondView = secondView;
    this.thirdStub = thirdStub;
    this.ninthText = ninthText;
    this.firstLoadingView = firstLoadingView;
    this.fourthRow = fourthRow;
    this.horizontalScrollView = horizontalScrollView;
    this.playerView = playerView;
    this.cardScrollView = cardScrollView;
    this.fourthFrame = fourthFrame;
    this.tenthText = tenthText;
    this.secondLoadingView = secondLoadingView;
    this.eleventhText = eleventhText;
    this.fourthStub = fourthStub;
    this.thirdView = thirdView;
    this.fifthFrame = fifthFrame;
    this.timeBar = timeBar;
    this.twelfthText = twelfthText;
    this.fourthPanel = fourthPanel;
    this.thirteenthText = thirteenthText;
    this.fourteenthText = fourteenthText;
    this.fifteenthText = fifteenthText;
    this.sixteenthText = sixteenthText;
    this.seventeenthText = seventeenthText;
    this.eighteenthText = eighteenthText;
    this.fifthRow = fifthRow;
    this.fourthView = fourthView;
  }
}
