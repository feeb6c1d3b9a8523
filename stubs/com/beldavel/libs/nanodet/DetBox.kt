// Stand-in for nanodet's DetBox: a detected box (left x, top y, width, height), its label and score.
package com.beldavel.libs.nanodet

class DetBox(val x: Float, val y: Float, val w: Float, val h: Float, val label: String, val score: Float)
