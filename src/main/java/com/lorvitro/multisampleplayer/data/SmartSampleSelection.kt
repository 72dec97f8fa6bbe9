/*
 * Bundles the layers chosen for loading with their load plan and any warnings or errors.
 */
package com.lorvitro.multisampleplayer.data

data class SmartSampleSelection(
    val samples: List<SampleLayer>,
    val plan: SampleLoadPlan,
    val warnings: List<String>,
    val errors: List<String>,
)
