/*
 * Tears down remote viewing: it cancels the job, drops the projection, marks its token used, then
 * stops remoteControl with a revocation reason.
 */
package com.brivatix.ai.data.service

internal suspend fun MqttClientService.clearMediaProjection() {
    remoteViewJob?.cancel()
    remoteViewJob = null
    mediaProjectionApi = null
    projectionTokenUsed = true
    MqttClientService.mediaProjectionApiPermissions = false
    remoteControl.stop("capture_permission_revoked")
}
