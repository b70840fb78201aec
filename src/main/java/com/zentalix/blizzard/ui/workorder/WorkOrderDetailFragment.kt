package com.zentalix.blizzard.ui.workorder

fun android.widget.EditText.setOnTextChangedListener(listener: (String) -> Unit) {
    addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: android.text.Editable?) {
            listener(s?.toString() ?: "")
        }
    })
}
