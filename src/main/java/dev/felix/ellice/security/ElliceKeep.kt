package dev.felix.ellice.security

/**
 * Class-level marker annotation, kept in the binary.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class ElliceKeep
