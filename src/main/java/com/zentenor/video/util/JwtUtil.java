package com.zentenor.video.util;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.security.Key;
import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Signs and reads the login token. The key is made once when the class loads, so the bean and every
 * instance made with new share it, and tokens from an earlier run of the service are refused.
 */
@Component
public class JwtUtil {
    private static final Key KEY = Keys.secretKeyFor(SignatureAlgorithm.HS256);

    public String generateToken(String username) {
        // No expiry is set, so a token stays valid as long as the key does.
        return Jwts.builder().setSubject(username).setIssuedAt(new Date()).signWith(KEY).compact();
    }

    public String getUsernameFromToken(String token) {
        // Throws when the token is malformed or its signature does not verify; otherwise returns
        // the subject, the username.
        return Jwts.parserBuilder().setSigningKey(KEY).build().parseClaimsJws(token).getBody().getSubject();
    }
}
