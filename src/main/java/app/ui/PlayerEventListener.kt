/*
 * Reacts to player callbacks for one of two targets chosen by kind: with kind 0 the target is an
 * UpdateScheduler whose handler receives message 1 when certain events arrive, and any other kind
 * casts the target to E_2 and works with the shared RadioSession state. Most callbacks are empty,
 * so only P, S and g do any work. On an error the radio path advances RadioSession.currentIndex
 * through streamUrls and starts the next stream, and it marks the session failed once no URLs are
 * left.
 */
package app.ui

import E0.I_2
import E0.L_2
import E0.N_2
import E0.Q_2
import E0.S_2
import E0.T_2
import E0.U_2
import E0.V_2
import E0.W_2
import E0.c0_2
import E0.h0_2
import E0.h_2
import E0.j0_2
import E0.m0_2
import G0.c_2
import M0.E_2
import radio.RadioSession

// kind 0 schedules an update on relevant player events; other kinds drive the radio session
class PlayerEventListener(val kind: Int, val target: Any) : V_2 {
    override fun A() {}
    override fun B(tracks: h0_2) {}
    override fun C(list: List<*>) {}
    override fun E(metadata: L_2) {}
    override fun F(i: Int, z: Boolean) {}
    override fun G(metadata: N_2) {}
    override fun H(i: Int, z: Boolean) {}
    override fun I(f: Float) {}
    override fun J(i: Int) {}
    override fun L(z: Boolean) {}
    override fun M(i: Int, i2: Int) {}
    override fun N(info: T_2) {}

    override fun P(events: U_2) {
        when (kind) {
            0 -> {
                // Only the listed event codes lead to an update; they are passed unchanged to
                // events.a.
                if (events.a(4, 5, 7, 0, 12, 11, 8, 9, 14)) {
                    val handler = (target as UpdateScheduler).handler
                    // Checking hasMessages first folds a burst of events into one pending message
                    // 1.
                    if (!handler.hasMessages(1)) {
                        handler.sendEmptyMessage(1)
                    }
                }
            }
            else -> {}
        }
    }

    override fun Q(info: h_2) {}

    override fun S(z: Boolean) {
        when (kind) {
            0 -> {}
            else -> {
                // Every S callback refreshes the notifier and reports a state change, whatever the
                // flag's value.
                RadioSession.notifier.update()
                RadioSession.notifyStateChanged()
            }
        }
    }

    override fun a(i: Int) {}
    override fun b(size: m0_2) {}
    override fun e(z: Boolean) {}

    override fun g(error: Q_2) {
        when (kind) {
            0 -> {}
            else -> {
                // With three URLs and currentIndex 1, next is 2, so the third URL is tried; at
                // currentIndex 2, next equals size and the failure path runs.
                val next = RadioSession.currentIndex + 1
                val size = (RadioSession.streamUrls as List<*>).size
                val player = target as E_2
                if (next < size) {
                    // try the next stream
                    RadioSession.currentIndex++
                    player.r(I_2.a((RadioSession.streamUrls as List<*>)[RadioSession.currentIndex] as String))
                    player.F()
                    player.S(true)
                    return
                }
                // After the last URL fails, failed is set and S(false) is called before the
                // notifier and state listeners are updated.
                RadioSession.failed = true
                player.S(false)
                RadioSession.notifier.update()
                RadioSession.notifyStateChanged()
            }
        }
    }

    override fun h(i: Int) {}
    override fun i(parameters: S_2) {}
    override fun p(group: j0_2) {}
    override fun q(z: Boolean) {}
    override fun r(mediaItem: I_2?, i: Int) {}
    override fun t(i: Int, oldPosition: W_2, newPosition: W_2) {}
    override fun u(cueGroup: c_2) {}
    override fun w(i: Int) {}
    override fun x(error: Q_2?) {}
    override fun y(timeline: c0_2, i: Int) {}
    override fun z(z: Boolean) {}
}
