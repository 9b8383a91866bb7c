/*
 * Holds references to the views of a content screen that exists in two layout shapes, and each
 * constructor fills the same public final fields from one shape. Fields use broad types such as
 * ViewGroup, View and Object, so bodyView, for example, can hold a TextView from the first shape
 * or a NestedScrollView from the second. Code reading a field must know which constructor built
 * the instance before casting it to a concrete type.
 */
package app.databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

public final class ContentBinding {
  public final LinearLayout root;
  public final ViewGroup firstContainer;
  public final ViewGroup secondContainer;
  public final ImageView firstImage;
  public final View firstView;
  public final ViewGroup thirdContainer;
  public final ImageView secondImage;
  public final ImageView thirdImage;
  public final ImageView fourthImage;
  public final ImageView fifthImage;
  public final ImageView sixthImage;
  public final View secondView;
  public final View thirdView;
  /**
   * firstEmbedded is an Object because the first constructor stores a LinearLayout here and the
   * second stores a DetailScreenBinding. Casting to the other type throws ClassCastException.
   */
  public final Object firstEmbedded;
  public final View fourthView;
  public final View fifthView;
  public final View sixthView;
  public final View seventhView;
  public final View eighthView;
  public final View ninthView;
  public final View tenthView;
  /**
   * actionRow is a RequestQueue used as a view holder, like the one RequestQueue.bind returns,
   * whose fields hold row views. Calling add or start on it would throw ClassCastException when
   * those methods cast its fields to queue types.
   */
  public final RequestQueue actionRow;
  public final TextView firstText;
  public final TextView secondText;
  public final TextView thirdText;
  public final TextView fourthText;
  public final View bodyView;
  public final TextView fifthText;
  public final TextView sixthText;
  public final TextView seventhText;
  /**
   * secondEmbedded holds a SummaryBinding when built by the first constructor and a
   * FocusSafeRecyclerView when built by the second.
   */
  public final Object secondEmbedded;
  public final TextView eighthText;
  public final TextView ninthText;

  /**
   * Builds from the first layout shape. The parameter order differs from the field order
   * (firstText comes third, bodyView last), so each argument is matched by position, not by field
   * declaration. Containers and several view slots arrive as LinearLayout, and the last seven
   * parameters are all TextView, which makes a swap between them easy to miss.
   */
  public ContentBinding(LinearLayout root, ImageView firstImage, TextView firstText,
      ImageView secondImage, LinearLayout firstContainer, ImageView thirdImage,
      TextView secondText, RequestQueue actionRow, Object secondEmbedded,
      TextView thirdText, TextView fourthText, TextView fifthText, TextView sixthText,
      TextView seventhText, TextView eighthText, TextView ninthText, ImageView fourthImage,
      LinearLayout secondContainer, LinearLayout firstView, LinearLayout thirdContainer,
      LinearLayout secondView, LinearLayout thirdView, LinearLayout firstEmbedded,
      ImageView fifthImage, TextView fourthView, ImageView sixthImage, TextView fifthView,
      TextView sixthView, TextView seventhView, TextView eighthView, TextView ninthView,
      TextView tenthView, TextView bodyView) {
    this.root = root;
    this.firstImage = firstImage;
    this.firstText = firstText;
    this.secondImage = secondImage;
    this.firstContainer = firstContainer;
    this.thirdImage = thirdImage;
    this.secondText = secondText;
    this.actionRow = actionRow;
    this.secondEmbedded = secondEmbedded;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.fifthText = fifthText;
    this.sixthText = sixthText;
    this.seventhText = seventhText;
    this.eighthText = eighthText;
    this.ninthText = ninthText;
    this.fourthImage = fourthImage;
    this.secondContainer = secondContainer;
    this.firstView = firstView;
    this.thirdContainer = thirdContainer;
    this.secondView = secondView;
    this.thirdView = thirdView;
    this.firstEmbedded = firstEmbedded;
    this.fifthImage = fifthImage;
    this.fourthView = fourthView;
    this.sixthImage = sixthImage;
    this.fifthView = fifthView;
    this.sixthView = sixthView;
    this.seventhView = seventhView;
    this.eighthView = eighthView;
    this.ninthView = ninthView;
    this.tenthView = tenthView;
    this.bodyView = bodyView;
  }

  /**
   * Builds from the second shape, where the containers are FrameLayout, secondView and thirdView
   * are ImageView, fourthView through tenthView are plain View, and bodyView is a
   * NestedScrollView. Here the parameter list follows the field declaration order exactly.
   */
  public ContentBinding(LinearLayout root, FrameLayout firstContainer, FrameLayout secondContainer,
      ImageView firstImage, View firstView, FrameLayout thirdContainer, ImageView secondImage,
      ImageView thirdImage, ImageView fourthImage, ImageView fifthImage, ImageView sixthImage,
      ImageView secondView, ImageView thirdView, DetailScreenBinding firstEmbedded, View fourthView,
      View fifthView, View sixthView, View seventhView, View eighthView, View ninthView,
      View tenthView, RequestQueue actionRow, TextView firstText, TextView secondText,
      TextView thirdText, TextView fourthText, NestedScrollView bodyView, TextView fifthText,
      TextView sixthText, TextView seventhText, FocusSafeRecyclerView secondEmbedded,
      TextView eighthText, TextView ninthText) {
    this.root = root;
    this.firstContainer = firstContainer;
    this.secondContainer = secondContainer;
    this.firstImage = firstImage;
    this.firstView = firstView;
    this.thirdContainer = thirdContainer;
    this.secondImage = secondImage;
    this.thirdImage = thirdImage;
    this.fourthImage = fourthImage;
    this.fifthImage = fifthImage;
    this.sixthImage = sixthImage;
    this.secondView = secondView;
    this.thirdView = thirdView;
    this.firstEmbedded = firstEmbedded;
    this.fourthView = fourthView;
    this.fifthView = fifthView;
    this.sixthView = sixthView;
    this.seventhView = seventhView;
    this.eighthView = eighthView;
    this.ninthView = ninthView;
    this.tenthView = tenthView;
    this.actionRow = actionRow;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.bodyView = bodyView;
    this.fifthText = fifthText;
    this.sixthText = sixthText;
    this.seventhText = seventhText;
    this.secondEmbedded = secondEmbedded;
    this.eighthText = eighthText;
    this.ninthText = ninthText;
  }
}
