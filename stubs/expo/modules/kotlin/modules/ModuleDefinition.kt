/*
 * Stand-in for Expo's module definition DSL: Name, Function and AsyncFunction. A function is called
 * with JavaScript's values, converted as the bridge does: numbers arrive as Double, so an Int
 * parameter gets the Double's Int; arrays arrive as List, objects as Map. An async function's last
 * parameter is the Promise it answers with.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(checkNotNull(it.name), it.functions) }

class ModuleDefinitionData(val name: String, val functions: Map<String, FunctionDefinition>)

class ModuleDefinitionBuilder {
  var name: String? = null
  val functions = mutableMapOf<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = FunctionDefinition(emptyList()) { body() }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0 : Any, R> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDefinition(listOf(P0::class.javaObjectType)) { body(it[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0 : Any, reified P1 : Any, R> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] =
      FunctionDefinition(listOf(P0::class.javaObjectType, P1::class.javaObjectType)) { body(it[0] as P0, it[1] as P1) }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0 : Any> AsyncFunction(name: String, crossinline body: (P0) -> Unit) {
    functions[name] = FunctionDefinition(listOf(P0::class.javaObjectType)) { body(it[0] as P0) }
  }
}

class FunctionDefinition(private val types: List<Class<*>>, private val body: (List<Any?>) -> Any?) {

  /** Calls the function with JavaScript's arguments; an async one returns what its promise settles with. */
  fun call(args: List<Any?>): Any? {
    val promessa = if (types.lastOrNull() == Promise::class.java) PromessaAttesa() else null
    val tipi = if (promessa != null) types.dropLast(1) else types
    require(args.size == tipi.size) { "expected ${tipi.size} arguments, got ${args.size}" }
    val valori = args.zip(tipi) { valore, tipo -> converti(valore, tipo) }
    val risultato = body(if (promessa != null) valori + promessa else valori)
    return if (promessa == null) risultato else promessa.esito()
  }

  private fun converti(valore: Any?, tipo: Class<*>): Any = when {
    valore == null -> throw IllegalArgumentException("null for ${tipo.simpleName}")
    tipo == Int::class.javaObjectType && valore is Number -> valore.toInt()
    tipo.isInstance(valore) -> valore
    else -> throw IllegalArgumentException("${valore.javaClass.simpleName} for ${tipo.simpleName}")
  }

  private class PromessaAttesa : Promise {
    private var esito: Result<Any?>? = null

    override fun resolve(value: Any?) {
      esito = Result.success(value)
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      esito = Result.failure(IllegalStateException("$code: $message", cause))
    }

    fun esito(): Any? = checkNotNull(esito) { "the promise has not settled" }.getOrThrow()
  }
}
