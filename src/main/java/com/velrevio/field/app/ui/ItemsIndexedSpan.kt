package com.velrevio.field.app.ui
