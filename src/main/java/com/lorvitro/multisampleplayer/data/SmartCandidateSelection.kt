/*
 * Bundles a list of selected integer ids with a SampleLoadPlan.
 */
package com.lorvitro.multisampleplayer.data

data class SmartCandidateSelection(
    val selectedIds: List<Int>,
    val plan: SampleLoadPlan,
)
