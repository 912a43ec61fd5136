package com.velrevio.field.app.ui

/** 定位引导的缺口类型 —— 决定弹哪种文案、点哪个按钮去哪个设置页 */
enum class LocationIssue { PERMISSION, SWITCH }
