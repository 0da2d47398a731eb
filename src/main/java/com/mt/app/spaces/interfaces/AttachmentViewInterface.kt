package com.mt.app.spaces.interfaces

/**
 * Marks a view that shows one attachment (picture or video) of a message or post.
 */
interface AttachmentViewInterface
