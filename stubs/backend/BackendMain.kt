// Stand-in for the shop's backend API, written for local runs and tests: starts the server alone,
// on the port given as the first argument (8080 without one), and prints its address.
package stubs.backend

fun main(args: Array<String>) {
    val server = BackendServer.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println(server.baseUrl)
    Thread.currentThread().join()
}
