package dev.felix.ellice.launcher.core

/**
 * The Supabase project the launcher signs in against. The JVM properties `ellice.supabase.url` and
 * `ellice.supabase.anon` (the names handed to the game) win over the environment variables
 * ELLICE_SUPABASE_URL and ELLICE_SUPABASE_ANON_KEY. A blank value counts as unset, and the project
 * counts as configured only when both are set.
 */
object Egg48tbg7upo {
    private fun setting(property: String, env: String): String =
        System.getProperty(property)?.takeIf { it.isNotBlank() }
            ?: System.getenv(env)?.takeIf { it.isNotBlank() }
            ?: ""

    fun url(): String = setting("ellice.supabase.url", "ELLICE_SUPABASE_URL").trimEnd('/')

    fun anonKey(): String = setting("ellice.supabase.anon", "ELLICE_SUPABASE_ANON_KEY")

    fun isConfigured(): Boolean = url().isNotBlank() && anonKey().isNotBlank()

    fun authUrl(path: String): String = "${url()}/auth/v1/$path"

    fun restUrl(path: String): String = "${url()}/rest/v1/$path"

    fun functionsUrl(name: String): String = "${url()}/functions/v1/$name"
}
