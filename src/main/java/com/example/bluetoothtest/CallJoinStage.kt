/*
 * Lists the milestones of joining a call, each with the snake_case label used in logs.
 */
package com.example.bluetoothtest

/**
 * A milestone in joining a call, with its log label.
 */
enum class CallJoinStage(val label: String) {
    TAP("tap"),
    DIAL("dial"),
    LINK_UP("link_up"),
    AUTHENTICATED("authenticated"),
    RINGING("ringing"),
    ACCEPT("accept"),
    ACTIVE("active"),
    ENCODER_STARTED("encoder_started"),
    CAMERA_FIRST_FRAME("camera_first_frame"),
    FIRST_FRAME_SENT("first_frame_sent"),
    FIRST_FRAME_RECEIVED("first_frame_received"),
    FIRST_FRAME_DECODED("first_frame_decoded"),
    FIRST_FRAME_SHOWN("first_frame_shown"),
    /**
     * The camera and preview milestones are declared after the frame milestones, so declaration
     * order need not match event order.
     */
    CAMERA_OPEN_REQUESTED("camera_open_requested"),
    PREVIEW_SURFACE_READY("preview_surface_ready"),
    CAMERA_OPENED("camera_opened"),
    CAMERA_SESSION_CONFIGURED("camera_session_configured"),
    FIRST_NONBLACK_SHOWN("first_nonblack_shown"),
}
