package callback

/** MainActivity's name for the shared task listener. */
typealias SuccessCallback = app.dispatch2.CallbackDispatcher
