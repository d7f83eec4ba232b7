package com.telronix.ui.components
