/*
 * A shared Gson instance backs both turning objects into JSON text and parsing JSON into T.
 */
package com.beldavel.libs.mykcv.util

import com.google.gson.Gson
import java.io.Reader

object JSON {

  val GSON: Gson = Gson()

  fun stringify(src: Any) : String {
    return GSON.toJson(src)
  }

  inline fun <reified T> parse(json: String?) : T? {
    // Null or empty text returns null without calling Gson.
    return if(json.isNullOrEmpty()) null else
      GSON.fromJson(json, T::class.java)
  }

  inline fun <reified T> parse(reader: Reader): T {
    return GSON.fromJson(reader, T::class.java)
  }
}
