package com.norvaria.express.ui

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.flow.FlowCollector

// Pushes each emitted token into the produced state
private class TokenStateCollector(private val state: ProduceStateScope<String>) : FlowCollector<String> {
  /**
   * Each emission overwrites the state, so only the latest token is kept.
   */
  override suspend fun emit(value: String) {
    state.value = value
  }
}
