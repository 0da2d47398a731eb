package com.mt.app.spaces.models.base

/**
 * Marks a model field that [PJModel.setAttributes] fills from JSON. The key is [json], or the
 * field's own name when [json] is empty.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class ModelField(val json: String = "")
