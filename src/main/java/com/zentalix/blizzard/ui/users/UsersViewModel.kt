/*
 * Holds the users screen's state as LiveData: the user list, a loading flag, an error message and
 * the outcome of the last create or update. Each action launches a coroutine, sets loading on and
 * clears the error, then awaits a repository result and branches on success or failure. Each
 * successful create, update or delete calls loadUsers, so the list is fetched again after every
 * change.
 */
package com.zentalix.blizzard.ui.users

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.blizzard.data.model.User
import com.zentalix.blizzard.data.repository.UsersRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class UsersViewModel @Inject constructor(
    private val usersRepository: UsersRepository
) : ViewModel() {
    
    private val _users = MutableLiveData<List<User>>()
    val users: LiveData<List<User>> = _users
    
    private val _isLoading = MutableLiveData<Boolean>(false)
    val isLoading: LiveData<Boolean> = _isLoading
    
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error
    
    /**
     * Nullable, but no method here sets it back to null, so observers keep the last create or
     * update outcome until the next one replaces it.
     */
    private val _operationResult = MutableLiveData<Result<Boolean>?>()
    val operationResult: LiveData<Result<Boolean>?> = _operationResult
    
    fun loadUsers() {
        // viewModelScope runs on the main dispatcher, so assigning .value directly is allowed; the
        // coroutine is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            usersRepository.getUsers()
                .onSuccess { response ->
                    _users.value = response.items()
                    _isLoading.value = false
                    _error.value = null
                }
                .onFailure { exception ->
                    _error.value = exception.message ?: "Failed to load users"
                    _isLoading.value = false
                    // Only load failures are logged; the other operations set state without
                    // logging.
                    Log.e("UsersViewModel", "Error loading users", exception)
                }
        }
    }
    
    fun createUser(fields: Map<String, String>) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            usersRepository.createUser(fields)
                .onSuccess { response ->
                    _operationResult.value = Result.success(true)
                    // Loading goes false here, and the loadUsers call that follows sets it true
                    // again straight away.
                    _isLoading.value = false
                    // Reload users list
                    loadUsers()
                }
                .onFailure { exception ->
                    _operationResult.value = Result.failure(exception)
                    // A create failure goes to operationResult, not error, so an observer of error
                    // alone never sees it.
                    _isLoading.value = false
                }
        }
    }
    
    fun updateUser(fields: Map<String, String>) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            usersRepository.updateUser(fields)
                .onSuccess { response ->
                    _operationResult.value = Result.success(true)
                    _isLoading.value = false
                    // Reload users list
                    loadUsers()
                }
                .onFailure { exception ->
                    _operationResult.value = Result.failure(exception)
                    _isLoading.value = false
                }
        }
    }
    
    /**
     * Unlike create and update, delete never sets operationResult.
     */
    fun deleteUser(userId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            usersRepository.deleteUser(userId)
                .onSuccess { response ->
                    _isLoading.value = false
                    // Reload users list
                    loadUsers()
                }
                .onFailure { exception ->
                    _error.value = exception.message ?: "Failed to delete user"
                    // A delete failure is shown through error, with a fixed fallback text when the
                    // exception has no message.
                    _isLoading.value = false
                }
        }
    }
}
