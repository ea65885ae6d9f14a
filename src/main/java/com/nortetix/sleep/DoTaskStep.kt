/*
 * Calls Task.doTask for one task step; any thrown exception becomes a failed Result.
 */
package com.nortetix.sleep

import org.json.JSONObject

suspend fun doTaskStep(task: JSONObject, step: String): Result<JSONObject?> = runCatching {
    Api.get("Task.doTask", mapOf("taskid" to str(task, "id"), "step_type" to step)).optJSONObject(0)
}
