/*
 * Empty marker type that User only stores and returns through setListener and getListener.
 */
package com.meldetec.rutando.rcisneros.user.model;

public interface UserListener {

}
