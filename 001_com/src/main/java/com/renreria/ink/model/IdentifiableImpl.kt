package com.renreria.ink.model

import java.security.MessageDigest

/**
 * Implementation of the interface [Identifiable].
 */
abstract class IdentifiableImpl : Identifiable {
    /**
     * The id is resolved lazily: reading it while invalid calls resolveId, which throws unless a
     * subclass overrides it or an id was set.
     */
    override var id = Identifier()
        get() {
            if(!isValid) {
                field = resolveId()
                isValid = true
            }
            return field
        }
        set(value) {
            field = value
            isValid = true
        }

    /**
     * Initializers run before either constructor body, so an id passed to the constructor still
     * leaves this true.
     */
    private var isValid = false

    /**
     * Whether the identifier was fixed by [setStaticId] and is never resolved again.
     */
    private var isStatic = false

    /**
     * Initializes an instance of [IdentifiableImpl] class with given unique identifier.
     * @param id The unique identifier.
     */
    constructor(id: Identifier) {
        this.id = id
    }

    /**
     * Initializes an instance of [IdentifiableImpl] class with automatically generated unique identifier.
     */
    constructor() {
    }

    /**
     * Pins the id, so updateId and invalidateId leave it alone from then on. Assigning id directly
     * does not do this.
     */
    internal fun setStaticId(id: Identifier) {
        this.id = id
        isStatic = true
        isValid = true
    }

    /**
     * Resolves again even when the current id is still valid, unless the id is static.
     */
    internal fun updateId(): Identifier {
        if(!isStatic)  {
                id = resolveId()
                isValid = true
        }
        return id;
    }

    /**
     * The next read of id calls resolveId again. Static ids are kept.
     */
    internal fun invalidateId() {
        if(!isStatic) {
                isValid = false
        }
    }

    /**
     * This method will be called to resolve the identifier for the element using the element attributes.
     *
     * The overriding subclass must override this method.
     * @return Returns unique identifier.
     */
    internal open fun resolveId(): Identifier {
        throw NotImplementedError("ResolveId is not implemented.")
    }

    companion object {
        private val messageDigest =  MessageDigest.getInstance("MD5")

        /**
         * Returns the MD5 digest of the specified message.
         * @param message The bytes of the message to be digested.
         * @return The MD5 digest as hexadecimal string.
         */
        internal fun md5(message: ByteArray) :String  {
            // Each byte becomes two lowercase hex digits, giving 32 characters for the 16-byte MD5
            // digest.
            return messageDigest.digest(message).joinToString("") { "%02x".format(it) }
        }

        /**
         * Returns the MD5 digest of the specified message.
         * @param message The message to be digested.
         * @return The MD5 digest as hexadecimal string.
         */
        internal fun md5(message: String) : String = md5(message.toByteArray(Charsets.UTF_8))
    }
}
