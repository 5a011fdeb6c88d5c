package viewmodel

import androidx.lifecycle.ViewModel

/** Scope of the event-log uploads (LogSendTask runs in its viewModelScope). */
class LogViewModel : ViewModel()
