package org.webrtc;

/** Stand-in for WebRTC's DataChannel (see README): the app only logs the channels it is handed. */
public class DataChannel {
}
