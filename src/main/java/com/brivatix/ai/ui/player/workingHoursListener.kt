/*
 * Returns onWorkingHoursChanged as a function value for WorkingHours.State callbacks.
 */
package com.brivatix.ai.ui.player

import com.brivatix.ai.data.settings.WorkingHours

internal fun PlayerViewModel.workingHoursListener(): (WorkingHours.State) -> Unit =
    ::onWorkingHoursChanged
