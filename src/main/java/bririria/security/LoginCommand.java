package bririria.security;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates the user name and password of a Credentials header against
 * the server's security.
 */
public interface LoginCommand
{
    public void localAuthentication(String username, String password, HttpServlet servlet,
            HttpServletRequest request, HttpServletResponse response) throws Exception;
}
