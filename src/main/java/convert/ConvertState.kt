/*
 * A one-value enum that ConvertViewModel.state holds as LiveData.
 */
package convert

enum class ConvertState { LOAD }
