/*
 * Plays two unrelated roles depending on which constructor built it. The two-argument constructor
 * makes a request dispatcher: add gives each request a back-reference and a sequence number,
 * records it in currentRequests and puts it on incomingQueue. start then launches one Q2_2 thread
 * holding incomingQueue, which shares dispatchQueue with four V2_2 threads that also get the
 * handler, store and a main-thread delivery. The other constructors, reached through bind, fill
 * the same Object fields with views, so field names say nothing about their contents there.
 * The dispatcher role runs on the HTTP request-queue library's own dispatchers; add sets no back-reference
 * on the request, whose setter takes only that library's queue type.
 */
package app.databinding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Network;
import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.android.volley.Cache;
import com.android.volley.ExecutorDelivery;
import com.garvenix.orgs.ui.common.RtlActionScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import com.garvenix.orgs.R;

public final class RequestQueue {
  /**
   * Every field is typed Object so both roles can share them. primaryWorker is the only non-final
   * one because start replaces it on each call.
   */
  public final Object sequenceGenerator;
  public final Object currentRequests;
  public final Object requestHandler;
  public final Object workers;
  public Object primaryWorker;
  public final Object incomingQueue;
  public final Object registeredListeners;
  public final Object eventListeners;
  public final Object mainThreadDelivery;
  public final Object dispatchQueue;
  public final Object responseStore;

  /**
   * The delivery object is built around a Handler bound to the main Looper. The worker array has
   * four empty slots until start fills them, so requests added before start wait on incomingQueue
   * with no thread created here to take them.
   */
  public RequestQueue(Cache responseStore, Network requestHandler) {
    ExecutorDelivery delivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
    sequenceGenerator = new AtomicInteger();
    currentRequests = new HashSet<>();
    incomingQueue = new PriorityBlockingQueue<>();
    dispatchQueue = new PriorityBlockingQueue<>();
    registeredListeners = new ArrayList<>();
    eventListeners = new ArrayList<>();
    this.responseStore = responseStore;
    this.requestHandler = requestHandler;
    workers = new NetworkDispatcher[4];
    mainThreadDelivery = delivery;
  }

  /**
   * Looks up eleven views by resource ID in a fixed order and stops at the first lookup that
   * returns null. id always holds the ID of the lookup in progress, so the exception names the
   * exact missing view. For example, if the fourth lookup fails, id is still 2131361852 and that
   * resource's name is reported.
   */
  public static RequestQueue bind(View view) {
    int id = 2131361848;
    LinearLayout firstRow = view.findViewById(R.id.first_row);
    if (firstRow != null) {
      id = 2131361849;
      TextView firstText = view.findViewById(R.id.first_text);
      if (firstText != null) {
        id = 2131361850;
        ImageView firstIcon = view.findViewById(R.id.first_icon);
        if (firstIcon != null) {
          id = 2131361852;
          LinearLayout secondRow = view.findViewById(R.id.second_row);
          if (secondRow != null) {
            id = 2131361853;
            TextView secondText = view.findViewById(R.id.second_text);
            if (secondText != null) {
              id = 2131361854;
              ImageView secondIcon = view.findViewById(R.id.second_icon);
              if (secondIcon != null) {
                id = 2131361855;
                ImageView thirdIcon = view.findViewById(R.id.third_icon);
                if (thirdIcon != null) {
                  id = 2131361861;
                  LinearLayout thirdRow = view.findViewById(R.id.third_row);
                  if (thirdRow != null) {
                    id = 2131361862;
                    TextView thirdText = view.findViewById(R.id.third_text);
                    if (thirdText != null) {
                      id = 2131361863;
                      LinearLayout fourthRow = view.findViewById(R.id.fourth_row);
                      if (fourthRow != null) {
                        // The root passed in must be an RtlActionScrollView; any other root throws
                        // ClassCastException here, before the last lookup runs.
                        RtlActionScrollView scrollView = (RtlActionScrollView) view;
                        id = 2131362699;
                        LinearLayout fifthRow = view.findViewById(R.id.fifth_row);
                        if (fifthRow != null) {
                          // The argument types select the constructor whose parameters begin
                          // (LinearLayout, TextView, ImageView, LinearLayout). So firstRow lands
                          // in sequenceGenerator and fifthRow in mainThreadDelivery.
                          return new RequestQueue(firstRow, firstText, firstIcon, secondRow,
                              secondText, secondIcon, thirdIcon, thirdRow, thirdText, fourthRow,
                              fifthRow);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Reached whenever any lookup returns null. getResourceName turns the remembered numeric ID
    // into its resource name for the message.
    String resourceName = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }

  /**
   * currentRequests is touched only
   * inside a block synchronized on that same set, so concurrent add calls never interleave their
   * HashSet updates.
   */
  public void add(Request request) {
    synchronized ((HashSet) currentRequests) {
      ((HashSet) currentRequests).add(request);
    }
    // incrementAndGet gives unique, increasing numbers across threads, starting at 1 for the first
    // request and 2 for the second. The number is set before the request goes onto the blocking
    // queue, so a thread that takes the request sees it already numbered.
    request.setSequence(((AtomicInteger) sequenceGenerator).incrementAndGet());
    request.addMarker("add-to-queue");
    notifyListeners();
    ((PriorityBlockingQueue) incomingQueue).add(request);
  }

  /**
   * Walks eventListeners while holding that list's lock. When the list is empty, as it is after
   * construction, the method returns without doing anything.
   */
  public void notifyListeners() {
    synchronized ((ArrayList) eventListeners) {
      Iterator iterator = ((ArrayList) eventListeners).iterator();
      // Any registered listener fails here: its type was stripped from the build.
      if (iterator.hasNext()) {
        if (iterator.next() == null) {
          throw null;
        }
        throw new ClassCastException();
      }
    }
  }

  /**
   * Can be called more than once. It first sets K and interrupts the previous primary worker and
   * all four previous network workers, then replaces them with new threads.
   */
  public void start() {
    CacheDispatcher previousWorker = (CacheDispatcher) this.primaryWorker;
    if (previousWorker != null) {
      previousWorker.quit();
      previousWorker.interrupt();
    }
    NetworkDispatcher[] previousWorkers = (NetworkDispatcher[]) this.workers;
    int index = 0;
    // The loop bound 4 must match the array length set in the constructor. A null slot, as on the
    // first call, is skipped.
    for (int i = 0; i < 4; i++) {
      NetworkDispatcher worker = previousWorkers[i];
      if (worker != null) {
        worker.quit();
        worker.interrupt();
      }
    }
    PriorityBlockingQueue incoming = (PriorityBlockingQueue) this.incomingQueue;
    PriorityBlockingQueue dispatch = (PriorityBlockingQueue) this.dispatchQueue;
    Cache store = (Cache) this.responseStore;
    ExecutorDelivery delivery = (ExecutorDelivery) this.mainThreadDelivery;
    // Q2_2 is the only thread given incomingQueue; it also receives dispatchQueue, the store and
    // the delivery. The V2_2 workers hold only dispatchQueue, so requests from add can reach them
    // only through that queue.
    Thread thread = new CacheDispatcher(incoming, dispatch, store, delivery);
    this.primaryWorker = thread;
    thread.start();
    for (; index < 4; index++) {
      PriorityBlockingQueue workerQueue = (PriorityBlockingQueue) this.dispatchQueue;
      Network handler = (Network) this.requestHandler;
      Cache workerStore = (Cache) this.responseStore;
      ExecutorDelivery workerDelivery = (ExecutorDelivery) this.mainThreadDelivery;
      // All four workers share the same dispatchQueue, handler, store and delivery objects.
      // PriorityBlockingQueue allows several consumers to take from it at the same time.
      NetworkDispatcher worker = new NetworkDispatcher(workerQueue, handler, workerStore, workerDelivery);
      ((NetworkDispatcher[]) this.workers)[index] = worker;
      worker.start();
    }
  }

  /**
   * View-holder constructor: each argument goes into the Object field it is assigned to, whatever
   * the field's name. For example, root is stored in sequenceGenerator and footer in
   * mainThreadDelivery.
   */
  public RequestQueue(LinearLayout root, ImageView icon, TextView title, TextView subtitle,
      TextView description, ImageView secondIcon, TextView label, TextView secondLabel,
      ImageView thirdIcon, LinearLayout container, TextView footer) {
    this.sequenceGenerator = root;
    this.requestHandler = icon;
    this.currentRequests = title;
    this.incomingQueue = subtitle;
    this.dispatchQueue = description;
    this.workers = secondIcon;
    this.responseStore = label;
    this.registeredListeners = secondLabel;
    this.primaryWorker = thirdIcon;
    this.eventListeners = container;
    this.mainThreadDelivery = footer;
  }

  /**
   * Another eleven-view shape. Here footer lands in dispatchQueue and container in
   * mainThreadDelivery, unlike the previous constructor.
   */
  public RequestQueue(LinearLayout root, TextView title, ImageView icon, TextView subtitle,
      ImageView secondIcon, ImageView thirdIcon, ImageView fourthIcon, ImageView fifthIcon,
      ImageView sixthIcon, LinearLayout container, TextView footer) {
    this.sequenceGenerator = root;
    this.currentRequests = title;
    this.requestHandler = icon;
    this.incomingQueue = subtitle;
    this.workers = secondIcon;
    this.primaryWorker = thirdIcon;
    this.responseStore = fourthIcon;
    this.registeredListeners = fifthIcon;
    this.eventListeners = sixthIcon;
    this.mainThreadDelivery = container;
    this.dispatchQueue = footer;
  }

  public RequestQueue(LinearLayout root, TextView title, ImageView icon, LinearLayout firstItem,
      TextView subtitle, ImageView secondIcon, ImageView thirdIcon, LinearLayout secondItem,
      TextView description, LinearLayout thirdItem, LinearLayout fourthItem) {
    this.sequenceGenerator = root;
    this.currentRequests = title;
    this.requestHandler = icon;
    this.responseStore = firstItem;
    this.incomingQueue = subtitle;
    this.workers = secondIcon;
    this.primaryWorker = thirdIcon;
    this.registeredListeners = secondItem;
    this.dispatchQueue = description;
    this.eventListeners = thirdItem;
    this.mainThreadDelivery = fourthItem;
  }

  /**
   * View shape with a FrameLayout and three EditText inputs. The inputs land in
   * registeredListeners, eventListeners and mainThreadDelivery, and frame goes to
   * sequenceGenerator.
   */
  public RequestQueue(LinearLayout rootLayout, FrameLayout frame, TextView title, ImageView icon,
      ImageView secondIcon, ImageView thirdIcon, TextView subtitle, EditText firstInput,
      EditText secondInput, EditText thirdInput, TextView description, TextView label) {
    this.sequenceGenerator = frame;
    this.currentRequests = title;
    this.requestHandler = icon;
    this.workers = secondIcon;
    this.primaryWorker = thirdIcon;
    this.incomingQueue = subtitle;
    this.registeredListeners = firstInput;
    this.eventListeners = secondInput;
    this.mainThreadDelivery = thirdInput;
    this.dispatchQueue = description;
    this.responseStore = label;
  }
}
