/*
 * Contract for an object that holds a secret as a char array.
 */
package org.b.crypto;

public interface SecretBuffer
{
    char[] getSecret();
    void setSecret(char[] password);
}
