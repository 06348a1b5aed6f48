/*
 * Calls the token and profile endpoints directly through the app's API service, against the server
 * TestEnv starts, with no UI involved.
 */
package net.brilazo.yottatenant.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import net.brilazo.yottatenant.TestEnv;
import net.brilazo.yottatenant.api.result.ProfileResult;
import net.brilazo.yottatenant.model.Login;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class TokenApiTest {

    private static final String FORM = "application/x-www-form-urlencoded";

    @Before
    public void server() {
        // Each test makes sure the server is running and its address is set before the API service
        // is used.
        TestEnv.server();
    }

    @Test
    public void tokenFromTheRightPasswordOpensTheProfile() throws IOException {
        Login login = APIUtils.getAPIService().generateToken("jane.doe@example.com", "Tenant#2024", "password", 0, FORM, "utf-8").execute().body();
        assertNotNull(login.access_token);

        // The profile endpoint takes the token after a "bearer " prefix, the same form the app
        // sends.
        Response<ProfileResult> profile = APIUtils.getAPIService().getUserProfile("bearer " + login.access_token).execute();
        assertEquals("jane.doe@example.com", profile.body().data.email);
        // A token the server never issued must be refused.
        assertFalse(APIUtils.getAPIService().getUserProfile("bearer wrong").execute().isSuccessful());
    }

    @Test
    public void wrongPasswordIsRefused() throws IOException {
        // The same request with a wrong password must fail instead of returning a token.
        Response<Login> response = APIUtils.getAPIService().generateToken("jane.doe@example.com", "wrong", "password", 0, FORM, "utf-8").execute();
        assertFalse(response.isSuccessful());
    }
}
