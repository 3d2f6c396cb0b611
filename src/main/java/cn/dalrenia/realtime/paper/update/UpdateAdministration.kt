/*
 * Contract for reading update status and for starting checks or downloads whose outcome arrives
 * through a callback.
 */
package cn.dalrenia.realtime.paper.update

interface UpdateAdministration {
    fun status(): UpdateStatus

    fun checkNow(onResult: (UpdateOutcome) -> Unit)

    fun download(onResult: (UpdateOutcome) -> Unit)
}
