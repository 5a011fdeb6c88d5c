/*
 * An index-carrying event that ConvertViewModel.postEvent sends out on eventFlow.
 */
package convert

data class ConvertCompleteEvent(val index: Int)
