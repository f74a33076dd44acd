/*
 * States a queued feedback item can take, stored in FeedbackQueueEntity.status.
 */
package pro.drarinia.axenapi.web.entity;

public enum FeedbackQueueStatus {
    PENDING,
    PROCESSING,
    DONE,
    FAILED
}
