/*
 * Adapts the E0.V_2 callback interface to PlaybackPreparer. Every callback has an empty body
 * except J and g, which both hand the captured playerRef, player, sourceRef, stateRef and
 * continuation to PlaybackPreparer. J asks releaseIfIdle to re-check that state, while g ends the
 * release with a failed PlayerOutcome, so either path sees the same shared references.
 */
package app.playback

class PlaybackListener(
    val playerRef: kotlin.jvm.internal.m_2,
    val player: M0.E_2,
    val sourceRef: kotlin.jvm.internal.p_2,
    val stateRef: kotlin.jvm.internal.p_2,
    val continuation: M7.k
) : E0.V_2 {
    override fun A() {
    }

    override fun B(value: E0.h0_2?) {
    }

    override fun C(list: List<*>?) {
    }

    override fun E(value: E0.L_2?) {
    }

    override fun F(value: Int, flag: Boolean) {
    }

    override fun G(value: E0.N_2?) {
    }

    override fun H(value: Int, flag: Boolean) {
    }

    override fun I(value: Float) {
    }

    /**
     * The state argument is not passed on: releaseIfIdle decides from the captured references
     * alone, so every call re-checks them.
     */
    override fun J(state: Int) {
        PlaybackPreparer.releaseIfIdle(playerRef, player, sourceRef, stateRef, continuation)
    }

    override fun L(flag: Boolean) {
    }

    override fun M(first: Int, second: Int) {
    }

    override fun N(value: E0.T_2?) {
    }

    override fun P(value: E0.U_2?) {
    }

    override fun Q(value: E0.h_2?) {
    }

    override fun S(flag: Boolean) {
    }

    override fun a(value: Int) {
    }

    override fun b(value: E0.m0_2?) {
    }

    override fun e(flag: Boolean) {
    }

    /**
     * The received error is wrapped in a PlayerOutcome with false as its first argument before
     * completeRelease is called.
     */
    override fun g(error: E0.Q_2) {
        PlaybackPreparer.completeRelease(
            playerRef,
            player,
            sourceRef,
            stateRef,
            continuation,
            PlayerOutcome(false, error)
        )
    }

    override fun h(value: Int) {
    }

    override fun i(value: E0.S_2?) {
    }

    override fun p(value: E0.j0_2?) {
    }

    override fun q(flag: Boolean) {
    }

    override fun r(item: E0.I_2?, value: Int) {
    }

    override fun t(value: Int, first: E0.W_2?, second: E0.W_2?) {
    }

    override fun u(value: G0.c_2?) {
    }

    override fun w(value: Int) {
    }

    override fun x(error: E0.Q_2?) {
    }

    override fun y(value: E0.c0_2?, index: Int) {
    }

    override fun z(flag: Boolean) {
    }
}
