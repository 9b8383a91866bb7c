/*
 * Which channel a server message notification goes to, as MainActionTask decides it from the
 * state of the messages channel: the general channel, none (the user blocked messages), or the
 * older sd_messages channel with the user's own settings.
 */
package app.notifications

enum class ChannelLevel {
    GENERAL,
    NONE,
    LEGACY
}
